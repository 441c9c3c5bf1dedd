/*
 * Implements a Tcl command that manages angle constraints. Each call picks a subcommand from
 * argv[1] and acts on the active AngleConstraintSet or on the static registry of sets. cmdProc
 * wraps cmdProc2, so Tcl errors pass through unchanged while any other exception is printed and
 * reported as a Tcl error. Subcommands look up, toggle, create and summarize constraints or switch
 * and list sets, and they put their answer in the interpreter result.
 */
package com.eltalix.datachord.chemistry.constraints;

import com.eltalix.datachord.chemistry.SpatialSet;
import com.eltalix.datachord.chemistry.SpatialSetGroup;
import com.eltalix.datachord.utilities.NvUtil;

import java.util.ArrayList;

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

public class AngleConstraintCmd implements Command {

    /**
     * The order must match the OPT_ constants, because TclIndex.get returns the position of the
     * matched word in this array. As in Tcl, a unique prefix of a word also matches.
     */
    private static final String[] validCmds = {"elem", "n", "off", "on", "clear", "extract", "write", "add", "angstat",
        "activeset", "lists"};

    private static final int OPT_ELEM = 0;
    private static final int OPT_N = 1;
    private static final int OPT_OFF = 2;
    private static final int OPT_ON = 3;
    private static final int OPT_CLEAR = 4;
    private static final int OPT_EXTRACT = 5;
    private static final int OPT_WRITE = 6;
    private static final int OPT_ADD = 7;
    private static final int OPT_ANGSTAT = 8;
    private static final int OPT_ACTIVESET = 9;
    private static final int OPT_LISTS = 10;
    @Override
    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
        try {
            cmdProc2(interp, argv);
        } catch (TclException tclE) {
            throw tclE;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TclException(interp,
                    argv[0] + " " + argv[1] + " " + e.getMessage());
        }
    
    }

    public void cmdProc2(Interp interp, TclObject[] argv) throws TclException {
        if (argv.length < 2) {
            throw new TclNumArgsException(interp, 1, argv, "option arg ?arg ...?");
        }
        // An unknown option word makes TclIndex.get throw, so opt is a valid index into validCmds.
        int opt = TclIndex.get(interp, argv[1], validCmds, "option", 0);
        switch (opt) {
            case OPT_ELEM: {
                // Usage is elem field id ?value?, and the id is looked up only in the active set.
                if (argv.length != 4 && argv.length != 5) {
                    throw new TclNumArgsException(interp, 2, argv, "fieldSpecifier id ?value?");
                }
                AngleConstraintSet angleSet = AngleConstraint.getActiveSet();
                AngleConstraint angleConstraint = angleSet.get(TclInteger.get(interp, argv[3]));
                if (angleConstraint == null) {
                    throw new TclException(interp, "Couldn't find Angle Constraint " + argv[3].toString());
                }
                // getElem receives null when no value is given, and argv[4] otherwise.
                if (argv.length == 4) {
                    angleConstraint.getElem(interp, argv[2].toString(), null);
                } else {
                    angleConstraint.getElem(interp, argv[2].toString(), argv[4]);
                }
                 break;
            }
            case OPT_N: {
                if (argv.length != 2) {
                    throw new TclNumArgsException(interp, 2, argv, "");
                }
                interp.setResult(AngleConstraint.getSize());
                break;
            }
            case OPT_OFF: {
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "angleID");
                }
                AngleConstraintSet angleSet = AngleConstraint.getActiveSet();
                AngleConstraint angleConstraint = angleSet.get(TclInteger.get(interp, argv[2]));
                if (angleConstraint == null) {
                    throw new TclException(interp, "Couldn't find Angle Constraint " + argv[2].toString());
                }
                // The off and on subcommands differ only in the value passed to setActive: 0 here,
                // 1 for on.
                angleConstraint.setActive(0);
            break;
            }
            case OPT_ON: {
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "angleID");
                }
                AngleConstraintSet angleSet = AngleConstraint.getActiveSet();
                AngleConstraint angleConstraint = angleSet.get(TclInteger.get(interp, argv[2]));
                if (angleConstraint == null) {
                    throw new TclException(interp, "Couldn't find Angle Constraint " + argv[2].toString());
                }
                angleConstraint.setActive(1);
                break;
            }
            case OPT_CLEAR: {
                if (argv.length != 2 && argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "?all|angleSetName?");
                }
                // With no argument AngleConstraint.resetConstraints() runs, and the word "all"
                // calls AngleConstraintSet.reset(). Any other word, including a set name, is
                // rejected.
                if (argv.length == 2) {
                    AngleConstraint.resetConstraints();
                } else if (argv[2].toString().equals("all")) {
                    AngleConstraintSet.reset();
                } else {
                    throw new TclException(interp, "invalid option \"" + argv[2].toString() + "\"");
                }
                break;
            }
            case OPT_EXTRACT: {
                if (argv.length != 3 && argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, "peakList ?scale?");
                }
                break;
            }
            case OPT_WRITE: {
                if (argv.length != 3 && argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, "?-xml|-star? channelID");
                }
                break;
            }
            case OPT_ADD: {
                
                // Usage is add name atom1 atom2 atom3 atom4 lower upper, so argv must hold exactly
                // 9 words.
                if (argv.length != 9) {
                    throw new TclNumArgsException(interp, 2, argv, "name atom1 atom2 atom3 atom4 lower upper");
                }
                SpatialSet[] spSets = new SpatialSet[4];
                // argv[3] to argv[6] fill spSets[0] to spSets[3]. Each atom spec must match
                // exactly one spatial set, so a spec that matches none or several raises an error
                // naming it.
                for (int i=3;i<7;i++) {
                    SpatialSetGroup spg1 = new SpatialSetGroup(argv[i].toString());
                    if (spg1.getSize() != 1) {
                        throw new TclException(interp, "nv_angleConstraint add: atom \"" + argv[i].toString() + "\" doesn't match single atom");
                    }
                    spSets[i-3] = spg1.getFirstSet();
                }
                // The bounds are parsed only after all four atoms resolve, and they are passed on
                // without being compared with each other.
                double lower = TclDouble.get(interp, argv[7]);
                double upper = TclDouble.get(interp, argv[8]);                
                AngleConstraint angleConstraint = new AngleConstraint(argv[2].toString(), spSets, lower, upper);
                AngleConstraintSet angleSet = AngleConstraint.getActiveSet();
                angleSet.add(angleConstraint);
                // The new constraint's ID becomes the result, for later use with elem, on, off and
                // angstat.
                interp.setResult(angleConstraint.getID());
                break;
            }
            case OPT_ACTIVESET: {
                // Accepted forms are activeset (query), activeset name, and activeset name
                // -create.
                if (argv.length < 2 || argv.length > 4) {
                    throw new TclNumArgsException(interp, 2, argv, "?setName ?-create??");
                }
                boolean[] used = new boolean[argv.length];
                int start = 3;
                boolean createMode = false;
                // createMode is what NvUtil.getOpt reports for "-create", searched with start
                // index 3, the only position after the set name.
                createMode = NvUtil.getOpt(interp, argv, start, used, "-create");
                
                // An unknown set name is an error unless -create was given; in that case the set
                // is added and then made active.
                if (argv.length > 2) {
                    AngleConstraintSet angleConstraintSet = AngleConstraintSet.getSet(argv[2].toString());
                    if (angleConstraintSet == null) {
                        if (!createMode) {
                            throw new TclException(interp, "Angle Set \"" + argv[2].toString() + "\" doesn't exist");
                        }
                        angleConstraintSet = AngleConstraintSet.addSet(argv[2].toString());
                    }
                    AngleConstraint.setActive(angleConstraintSet);
                }
                // Both forms return the active set's name, so after a switch the result confirms
                // the new set.
                AngleConstraintSet angleConstraintSet = AngleConstraint.getActiveSet();
                interp.setResult(angleConstraintSet.getName());
                break;
            }
            case OPT_ANGSTAT: {
                if (argv.length < 2 || argv.length > 3) {
                    throw new TclNumArgsException(interp, 2, argv, "?angleID?");
                }
                // With no ID, the angle data of the whole active set is updated and the result is
                // left empty.
                if (argv.length == 2) {
                    AngleConstraintSet angleSet = AngleConstraint.getActiveSet();
                    angleSet.updateAngleData();
                    interp.resetResult();
                    break;
                }
                AngleConstraintSet angleSet = AngleConstraint.getActiveSet();
                AngleConstraint angleConstraint = angleSet.get(TclInteger.get(interp, argv[2]));
                if (angleConstraint == null) {
                    throw new TclException(interp, "Couldn't find Angle " + argv[2].toString());
                }
                // With an ID, the result is a flat list of alternating keys and values for that
                // constraint: mean, sdev, median, min, max, violations (a string from
                // getViolChars) and frac (from getFracInBound).
                DistanceStat dStat = angleConstraint.getDisStat();
                TclObject list = TclList.newInstance();
                TclList.append(interp, list, TclString.newInstance("mean"));
                TclList.append(interp, list, TclDouble.newInstance(dStat.getMean()));
                TclList.append(interp, list, TclString.newInstance("sdev"));
                TclList.append(interp, list, TclDouble.newInstance(dStat.getStdDev()));
                TclList.append(interp, list, TclString.newInstance("median"));
                TclList.append(interp, list, TclDouble.newInstance(0.0));
                TclList.append(interp, list, TclString.newInstance("min"));
                TclList.append(interp, list, TclDouble.newInstance(dStat.getMin()));
                TclList.append(interp, list, TclString.newInstance("max"));
                TclList.append(interp, list, TclDouble.newInstance(dStat.getMax()));
                TclList.append(interp, list, TclString.newInstance("violations"));
                TclList.append(interp, list, TclString.newInstance(angleConstraint.getViolChars(dStat)));
                TclList.append(interp, list, TclString.newInstance("frac"));
                TclList.append(interp, list, TclDouble.newInstance(dStat.getFracInBound()));
                interp.setResult(list);
                break;
            }
            case OPT_LISTS: {
                if (argv.length != 2) {
                    throw new TclNumArgsException(interp, 2, argv, "");
                }
                // The result is a Tcl list holding each name that AngleConstraintSet.getNames()
                // returns, in that order.
                ArrayList<String> listNames = AngleConstraintSet.getNames();
                TclObject list = TclList.newInstance();
                for (String name:listNames) {
                    TclList.append(interp, list, TclString.newInstance(name));
                }
                interp.setResult(list);
                break;
            }
            
            default:
                throw new TclException(interp, "Invalid option \"" + argv[1].toString() + "\"");
        }
    }

}
