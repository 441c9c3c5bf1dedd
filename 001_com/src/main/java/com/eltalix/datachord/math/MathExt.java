/*
 * Registers a VecMatCmd as the Tcl command vecmat at extension init.
 */
package com.eltalix.datachord.math;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class MathExt extends Extension {
	public void init(Interp interp) {
		interp.createCommand("vecmat", new VecMatCmd());
	}
	
}
