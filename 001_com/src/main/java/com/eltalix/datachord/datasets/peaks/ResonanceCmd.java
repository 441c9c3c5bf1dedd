/*
 * Implements a Tcl command whose second word selects one of twelve subcommands acting on the
 * static Resonance registry. The subcommands assign atoms and labels, list peak dimensions, report
 * ppm averages and deviations, and search, check, merge, clean or clear resonances. cmdProc is the
 * interpreter entry point and delegates to cmdProc2. cmdProc2 resolves the subcommand name against
 * validCmds, validates the argument count and turns Resonance calls into Tcl results. Resonances
 * are looked up by integer ID, and several subcommands accept an optional sample-condition label
 * that restricts which peaks count.
 */
package com.eltalix.datachord.datasets.peaks;

import com.eltalix.datachord.chemistry.Atom;
import com.eltalix.datachord.chemistry.MolFilter;
import com.eltalix.datachord.chemistry.Molecule;

import java.util.ArrayList;
import java.util.Iterator;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.lang.TclString;
import tcl.pkg.java.ReflectObject;

public class ResonanceCmd implements Command
{
    /**
     * The order must match the OPT_ constants below, since TclIndex.get returns the position of
     * the matched name.
     */
    private final static String[] validCmds =
    {   "assign",
        "check",
        "clean",
        "clear",
        "iterator",
        "label",
        "merge",
        "n",
        "peakdims",
        "ppmavg",
        "ppmdev",
        "search"
    };

    private final static int OPT_ASSIGN = 0;
    private final static int OPT_CHECK = 1;
    private final static int OPT_CLEAN = 2;
    private final static int OPT_CLEAR = 3;
    private final static int OPT_ITERATOR  = 4;
    private final static int OPT_LABEL = 5;
    private final static int OPT_MERGE = 6;
    private final static int OPT_N = 7;
    private final static int OPT_PEAKDIMS = 8;
    private final static int OPT_PPMAVG = 9;
    private final static int OPT_PPMDEV = 10;
    private final static int OPT_SEARCH = 11;

    /**
     * Lets TclExceptions pass unchanged and turns any other exception into a TclException naming
     * the command and subcommand, after printing its stack trace.
     */
    public void cmdProc( Interp interp, TclObject[] argv ) throws TclException
    {
        try {
            cmdProc2(interp, argv);
            return;
        } catch (TclException tclE) {
            throw tclE;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TclException(interp, argv[0] + " " + argv[1] + " " + e.getMessage());
        }
    }
    public void cmdProc2( Interp interp, TclObject[] argv ) throws TclException
    //* dispatches the resonance subcommands
    //*
    //* @param interp interpreter
    //* @param argv input arguments to this function
    //* @exception TclException on bad arguments or missing resonances
    {

        if ( argv.length < 2 ) {
            throw new TclNumArgsException( interp, 1, argv, "option arg ?arg ...?");
        }

        // Unique prefixes are accepted, so "pe" resolves to peakdims, while "p" is ambiguous and
        // is rejected.
        int opt = TclIndex.get( interp, argv[1], validCmds, "option",  0 );
        switch ( opt )
        {
            case OPT_ASSIGN:
                {
                    // With three arguments this only reports the current atom; a fourth argument
                    // replaces the atom first.
                    if (( argv.length != 3 ) && ( argv.length != 4 )) {
                        throw new TclNumArgsException( interp,2,argv,"resonance ?atom?");
                    }
                    int resID = TclInteger.get( interp, argv[2]);
                    Resonance resonance = Resonance.get(resID);
                    if ( resonance == null) {
                        throw new TclException(interp,"Couldn't find resonance " + resID );
                    }
                    if (argv.length == 4) {
                        Atom atom = null;
                        // An empty atom spec leaves atom null, which clears the assignment, and
                        // the name below is then set to the empty string.
                        if (argv[3].toString().equals("")) {
                        } else {
                            // A non-empty spec is parsed as a molecule filter and must match an
                            // atom, otherwise an error is raised before the resonance is changed.
                            MolFilter molFilter = new MolFilter(argv[3].toString());
                            atom = Molecule.getAtom(interp,molFilter);
                            if ( atom == null ) {
                                throw new TclException(interp,"Couldn't find atom " + argv[3].toString());
                            }
                        }
                        resonance.setAtom(atom);
                        resonance.setName(argv[3].toString());
                    }
                    // The result is the assigned atom's full name, or an empty string when no atom
                    // is assigned.
                    String atomName = "";
                    Atom atom = resonance.getAtom();
                    if ( atom != null ) {
                        atomName = atom.getFullName();
                    }
                    interp.setResult(atomName);
                }
            break;
            case OPT_CHECK: {
                if (( argv.length < 3 ) || ( argv.length > 4)) {
                    throw new TclNumArgsException( interp,2,argv,"tol ?condition?");
                }
                // Without a fourth argument the condition stays null and is passed as null to
                // Resonance.check.
                String condition = null;
                if (argv.length == 4) {
                    condition = argv[3].toString();
                }
                double tol = TclDouble.get(interp,argv[2]);
                // The matching IDs come back as Long values and are appended to the result as Tcl
                // integers.
                ArrayList<Long> resList = Resonance.check(condition,tol);
                TclObject list = TclList.newInstance();
                for (Long resID:resList) {
                    TclList.append(interp,list,TclInteger.newInstance(resID));
                }
                interp.setResult(list);

            }
            break;
            case OPT_CLEAN: {
                if ( argv.length != 2 ) {
                    throw new TclNumArgsException( interp,2,argv,"");
                }
                Resonance.clean();
                interp.resetResult();
            }
            break;
            case OPT_CLEAR: {
                if ( argv.length != 2 ) {
                    throw new TclNumArgsException( interp,2,argv,"");
                }
                // Unlike clean, clear also empties ResonanceSet.
                Resonance.clear();
                ResonanceSet.clear();
                interp.resetResult();
            }
            break;
            case OPT_ITERATOR: {
                if (argv.length != 2) {
                    throw new TclNumArgsException(interp,2,argv,"");
                }
                Iterator<Long> idIterator = Resonance.getIDIterator();
                // Wraps the Java iterator as a reflect object handle, so scripts can step through
                // resonance IDs themselves.
                TclObject tObj = ReflectObject.newInstance(interp,Iterator.class,idIterator);
                interp.setResult(tObj);
            }
            break;
            case OPT_LABEL:
                {
                    if (( argv.length != 3 ) && ( argv.length != 4 )) {
                        throw new TclNumArgsException( interp,2,argv,"resonance ?label?");
                    }
                    int resID = TclInteger.get( interp, argv[2]);
                    Resonance resonance = Resonance.get(resID);
                    if ( resonance == null) {
                        throw new TclException(interp,"Couldn't find resonance " + resID );
                    }
                    if (argv.length == 4) {
                        // The new label replaces the name before the name is echoed back, so the
                        // result always shows the stored name.
                        String label = argv[3].toString();
                        resonance.setName(label);
                    }
                    interp.setResult(resonance.getName());
                }
            break;
            case OPT_MERGE: {
                if (( argv.length < 3 ) || ( argv.length > 4)) {
                    throw new TclNumArgsException( interp,2,argv,"tol ?condition?");
                }
                String condition = null;
                if (argv.length == 4) {
                    condition = argv[3].toString();
                }
                double tol = TclDouble.get(interp,argv[2]);
                // Sets no result; the merge only changes the registry.
                Resonance.merge(condition,tol);
                interp.resetResult();

            }

            break;
            case OPT_N:
                if (argv.length != 2) {
                    throw new TclNumArgsException( interp,2,argv, "");
                }
                // Counts the entries of the registry's resonances collection directly.
                interp.setResult(Resonance.resonances.size());
            break;
            case OPT_PEAKDIMS: {
                if (( argv.length != 3 ) && ( argv.length != 4 )) {
                    throw new TclNumArgsException( interp,2,argv,"resID ?condition?");
                }
                int resID = TclInteger.get( interp, argv[2]);
                String condition = null;
                if (argv.length > 3) {
                    condition = argv[3].toString();
                }
                TclObject list = TclList.newInstance();
                // An unknown ID yields an empty list rather than an error, unlike assign, label,
                // ppmavg and ppmdev.
                Resonance resonance = Resonance.get(resID);
                if (resonance != null) {
                    ArrayList peakDimList = resonance.getPeakDims();
                    for (int i = 0; i < peakDimList.size(); i++) {
                        PeakDim peakDim = (PeakDim) peakDimList.get(i);
                        // A null or empty condition keeps every peak dimension; otherwise only
                        // dimensions whose peak list has exactly that sample condition label are
                        // listed.
                        if ((condition != null) && condition.length()  > 0) {
                            String peakCondition = peakDim.getPeak().getPeakList().getSampleConditionLabel();
                            if ((peakCondition == null) || (!condition.equals(peakCondition))) {
                                continue;
                            }
                        }
                        TclList.append(interp, list, TclString.newInstance(peakDim.getName()));
                    }
                }
                interp.setResult(list);
            }
            break;
            case OPT_PPMAVG: {
                if (( argv.length != 3 ) && ( argv.length != 4 )) {
                    throw new TclNumArgsException( interp,2,argv,"resID ?condition?");
                }
                int resID = TclInteger.get( interp, argv[2]);
                Resonance resonance = Resonance.get(resID);
                if (resonance == null) {
                    throw new TclException(interp,"Couldn't find resonance " + resID);
                }
                String condition = null;
                if (argv.length > 3) {
                    condition = argv[3].toString();
                }
                // A null return means no peak matched, and when no condition was given the error
                // message shows null as the condition.
                Double value = resonance.getPPMAvg(condition);
                if (value == null) {
                    throw new TclException(interp,"No peaks with condition \"" + condition + "\"");
                }
                interp.setResult(value.doubleValue());
            }
            break;
            case OPT_PPMDEV: {
                if (( argv.length != 3 ) && ( argv.length != 4 )) {
                    throw new TclNumArgsException( interp,2,argv,"resID ?condition?");
                }
                int resID = TclInteger.get( interp, argv[2]);
                Resonance resonance = Resonance.get(resID);
                if (resonance == null) {
                    throw new TclException(interp,"Couldn't find resonance " + resID);
                }
                String condition = null;
                if (argv.length > 3) {
                    condition = argv[3].toString();
                }
                // Works like ppmavg but reports the deviation, with the same null handling and
                // error message.
                Double value = resonance.getPPMDev(condition);
                if (value == null) {
                    throw new TclException(interp,"No peaks with condition \"" + condition + "\"");
                }
                interp.setResult(value.doubleValue());
            }
            break;
            case OPT_SEARCH:
                {
                    if (!(( argv.length == 3 ) || ( argv.length == 4 ))) {
                        throw new TclNumArgsException( interp,2,argv,"ppm ?condition?");
                    }
                    double searchPPM = TclDouble.get( interp, argv[2]);
                    String condition = null;
                    if (argv.length > 3) {
                        condition = argv[3].toString();
                    }
                    // The IDs returned by Resonance.search for the ppm value and optional
                    // condition are returned as a list of Tcl integers.
                    ArrayList<Long> searchIDs = Resonance.search(searchPPM, condition);
                    TclObject list = TclList.newInstance();
                    for (Long resID:searchIDs) {
                        TclList.append(interp,list,TclInteger.newInstance(resID));
                    }
                    interp.setResult(list);
                }
                break;
            // TclIndex.get already rejects names outside validCmds, so this fires only for a
            // listed name with no matching case.
            default:
                throw new TclException( interp,"Invalid option \"" + argv[1].toString() + "\"");
        }
    }
}
