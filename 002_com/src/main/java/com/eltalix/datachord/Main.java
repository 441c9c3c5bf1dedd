/*
 * Starts the application. createInterp builds a JTcl interpreter, calls init on each extension in
 * array order and then evaluates a bundled Tcl script. main either runs a script file with Tcl's
 * usual argv0, argv and argc globals or starts an interactive console thread. Afterwards it loops
 * forever dispatching Tcl events.
 */
package com.eltalix.datachord;

import tcl.lang.ConsoleThread;
import tcl.lang.Extension;
import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * The start: creates the JTcl interpreter, loads every extension of both parts, runs the script
 * named on the command line (or reads typed commands), then serves Tcl events until exit.
 */
public class Main {

	/** Creates an interpreter with every extension loaded. */
	public static Interp createInterp() throws TclException {
		Interp interp = new Interp();
		Extension[] extensions = {
				new tcl.lang.NvUtilsExtension(),
				new tcl.lang.ZipFileExt(),
				new com.eltalix.datachord.translate.TranslateExt(),
				new com.eltalix.datachord.xml.XMLExt(),
				new com.eltalix.datachord.cvspectra.SpectrumExt(),
				new com.eltalix.datachord.transfer.TransferExt(),
				new com.eltalix.datachord.optimization.XYExt(),
				new com.eltalix.datachord.math.MathExt(),
				new com.welledex.swank.SwankExt(),
				new com.eltalix.datachord.tables.NvTableModelExt(),
				new com.eltalix.datachord.chemistry.ChemistryExt(),
				new com.eltalix.datachord.bionmr.BionmrExt(),
				new com.eltalix.datachord.star.STARExt(),
				new com.eltalix.datachord.datasets.DatasetExt(),
				new com.eltalix.datachord.mol3D.Mol3DExt(),
				new com.eltalix.datachord.ssviewer.SSViewerExt(),
				new com.eltalix.datachord.spectra.SpectrumExt(),
				new com.eltalix.datachord.plot.PlotExt(),
				new com.eltalix.datachord.audio.AudioSynthesizerExt(),
				new com.eltalix.datachord.utilities.EkitExt(),
		};
		for (Extension extension : extensions) {
			extension.init(interp);
		}
		// Runs after every init call, so any commands the extensions register already exist when
		// this script is evaluated.
		interp.evalResource("/com/eltalix/datachord/cvspectra/spectrum.tcl");
		return interp;
	}

	public static void main(String[] args) throws TclException {
		Interp interp = createInterp();
		if (args.length > 0) {
			// For the arguments "run.tcl a b", argv0 is run.tcl, argv is the list {a b} and argc
			// is 2.
			TclObject argv = TclList.newInstance();
			for (int i = 1; i < args.length; i++) {
				TclList.append(interp, argv, TclString.newInstance(args[i]));
			}
			interp.setVar("argv0", args[0], TCL.GLOBAL_ONLY);
			interp.setVar("argv", argv, TCL.GLOBAL_ONLY);
			interp.setVar("argc", Integer.toString(args.length - 1), TCL.GLOBAL_ONLY);
			interp.setVar("tcl_interactive", "0", TCL.GLOBAL_ONLY);
			try {
				interp.evalFile(args[0]);
			} catch (TclException e) {
				// errorInfo holds the Tcl stack trace of the failed script; the process then exits
				// with status 1.
				System.err.println(interp.getVar("errorInfo", TCL.GLOBAL_ONLY));
				System.exit(1);
			}
		} else {
			interp.setVar("tcl_interactive", "1", TCL.GLOBAL_ONLY);
			new ConsoleThread(interp).start();
		}
		// The loop has no exit condition, so the program keeps serving Tcl events after the script
		// returns or while the console runs.
		while (true) {
			interp.getNotifier().doOneEvent(TCL.ALL_EVENTS);
		}
	}
}
