/*
 * Dispatches a Tcl command's subcommands to BrukerPar's static parameter groups. The subcommand is
 * matched against validCmds and the argument count is checked against per-option tables. Then the
 * group handle and the optional parameter name are looked up before the option runs. Parse
 * failures from BrukerPar become TclExceptions that carry the same message.
 */
package com.eltalix.datachord.datasets.vendor;

import java.util.ArrayList;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Tcl command that parses Bruker JCAMP-DX parameter text (acqus, procs) into a parameter group
 * named by a returned handle, then reads, writes or drops parameters of that group, as vnmr does
 * for VNMR procpar text.
 */
public class BrukerCmd implements Command {

	/**
	 * The order must match the OPT_ indices, because TclIndex.get returns a position in this array
	 * and the tables below are indexed by it.
	 */
	static final private String[] validCmds = new String[] {
		"exists","get","load","rawget","remove","set"
	};

	static final private int OPT_EXISTS = 0;
	static final private int OPT_GET = 1;
	static final private int OPT_LOAD = 2;
	static final private int OPT_RAWGET = 3;
	static final private int OPT_REMOVE = 4;
	static final private int OPT_SET = 5;

	public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
		if (argv.length < 2) {
			throw new TclNumArgsException(interp, 1, argv, "option ?arg arg ...?");
		}
		int opt = TclIndex.get(interp, argv[1], validCmds, "option", 0);
		String[] usage = {"handle parName", "handle ?parName?", "?-file? data|fileName", "handle ?parName?", "handle", "handle parName data"};
		// Counts include the command name and the option word: "set bnmr0 TD 1024" has five
		// arguments, and remove takes exactly three.
		int[] minArgs = {4, 3, 3, 3, 3, 5};
		int[] maxArgs = {4, 4, 4, 4, 3, 5};
		if (argv.length < minArgs[opt] || argv.length > maxArgs[opt]) {
			throw new TclNumArgsException(interp, 2, argv, usage[opt]);
		}
		// For load this is the data text or "-file"; the lookups below still use it as a handle
		// and find nothing unless it names a group.
		String pGroup = argv[2].toString();
		BrukerPar bPar = argv.length > 3 ? BrukerPar.getPar(pGroup, argv[3].toString()) : null;
		ArrayList<String> aList = BrukerPar.getPars(pGroup);
		switch (opt) {
			case OPT_EXISTS:
				interp.setResult(bPar != null);
				break;
			case OPT_LOAD:
				// Four arguments are accepted only as "-file fileName"; with three, argv[2] is the
				// text itself.
				if (argv.length == 4 && !pGroup.equals("-file")) throw new TclException(interp, "No -file argument");
				try {
					interp.setResult(argv.length == 4 ? BrukerPar.processFile(argv[3].toString()) : BrukerPar.process(pGroup));
				} catch (NMRParException ex) {
					throw new TclException(interp, ex.getMessage());
				}
				break;
			case OPT_REMOVE:
				BrukerPar.removeParGroup(pGroup);
				break;
			case OPT_SET:
				TclObject[] values = TclList.getElements(interp, argv[4]);
				(bPar == null ? new BrukerPar(pGroup, argv[3].toString(), null) : bPar).setValue(values);
				break;
			default: // get and rawget
				if (aList == null) throw new TclException(interp, "Parameter group \"" + pGroup + "\" doesn't exist");
				if (argv.length == 3) {
					TclObject rList = TclList.newInstance();
					StringBuilder builder = new StringBuilder();
					// Both results are built in one pass in group order: get returns the names,
					// rawget the raw entries joined by newlines.
					for (String s : aList) {
						TclList.append(interp, rList, TclString.newInstance(s));
						builder.append(builder.length() == 0 ? "" : "\n").append(BrukerPar.getPar(pGroup, s).getRawEntry());
					}
					interp.setResult(opt == OPT_GET ? rList : TclString.newInstance(builder.toString()));
				} else if (bPar == null) {
					throw new TclException(interp, "Parameter \"" + argv[3] + "\" doesn't exist in parameter group \"" + pGroup + "\"");
				} else if (opt == OPT_GET) {
					// getValues sets the interpreter result itself.
					bPar.getValues(interp);
				} else {
					interp.setResult(bPar.getRawEntry());
				}
		}
	}
}
