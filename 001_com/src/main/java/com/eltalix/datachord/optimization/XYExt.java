/*
 * Tcl extension that, when loaded, registers the single command nlfit, handled by a new NLFitCmd
 * each time init runs.
 */
package com.eltalix.datachord.optimization;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class XYExt extends Extension {
	/**
	 * Makes the nlfit command (nonlinear fitting of y(x) data) available once this extension is loaded.
	 */
	public void init(Interp interp) {
		interp.createCommand("nlfit", new NLFitCmd());
	}

}
