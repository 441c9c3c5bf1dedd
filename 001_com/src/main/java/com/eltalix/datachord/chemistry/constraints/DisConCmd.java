/*
 * Implements a Tcl command over the static DistanceConstraint.constraints list, with the same
 * dispatch and error wrapping as the angle constraint command. Subcommands read or set the fields
 * of one constraint by its integer ID, report the list size, switch a constraint's active value
 * between 0.0 and 1.0, and empty the list. Any exception that is not a TclException is printed and
 * then reported with the command and subcommand words prefixed.
 */
package com.eltalix.datachord.chemistry.constraints;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclInteger;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

public class DisConCmd implements Command {

    /**
     * The positions here are the OPT_ values that TclIndex.get returns, so both must stay in the
     * same order.
     */
    private static final String[] validCmds = {"elem", "n", "off", "on", "clear", "write"};

    private static final int OPT_ELEM = 0;
    private static final int OPT_N = 1;
    private static final int OPT_OFF = 2;
    private static final int OPT_ON = 3;
    private static final int OPT_CLEAR = 4;
    private static final int OPT_WRITE = 5;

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
        int opt = TclIndex.get(interp, argv[1], validCmds, "option", 0);
        switch (opt) {
            case OPT_ELEM: {
                if (argv.length != 4 && argv.length != 5) {
                    throw new TclNumArgsException(interp, 2, argv, "fieldSpecifier id ? value ?");
                }
                // Lookup is by integer ID through DistanceConstraint.get, and an ID that is not an
                // integer fails in TclInteger.get before any search.
                DistanceConstraint disCon = DistanceConstraint.get(TclInteger.get(interp, argv[3]));
                if (disCon == null) {
                    throw new TclException(interp, "Couldn't find Distance Constraint " + argv[3].toString());
                }
                if (argv.length == 4) {
                    disCon.getElem(interp, argv[2].toString(), null);
                } else {
                    disCon.getElem(interp, argv[2].toString(), argv[4]);
                }
                break;
            }
            case OPT_N: {
                // No argument count is checked here, so extra words after n are ignored.
                interp.setResult(DistanceConstraint.constraints.size());
                break;
            }
            case OPT_OFF: {
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "noeSpecifier?");
                }
                DistanceConstraint disCon = DistanceConstraint.get(TclInteger.get(interp, argv[2]));
                if (disCon == null) {
                    throw new TclException(interp, "Couldn't find Distance Constraint " + argv[2].toString());
                }
                // active is a double field, set to 0.0 here and to 1.0 by the on subcommand.
                disCon.active = 0.0;
                break;
            }
            case OPT_ON: {
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "noeSpecifier?");
                }
                DistanceConstraint disCon = DistanceConstraint.get(TclInteger.get(interp, argv[2]));
                if (disCon == null) {
                    throw new TclException(interp, "Couldn't find Distance Constraint " + argv[2].toString());
                }
                disCon.active = 1.0;
                break;
            }
            case OPT_CLEAR: {
                // Truncating to size 0 removes every distance constraint at once, and extra
                // arguments are ignored.
                DistanceConstraint.constraints.setSize(0);
                break;
            }
            case OPT_WRITE: {
                if (argv.length != 3 && argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, " ? -xml | -star ? channelID");
                }
                break;
            }

            default:
                throw new TclException(interp, "Invalid option \"" + argv[1].toString() + "\"");
        }
    }

}
