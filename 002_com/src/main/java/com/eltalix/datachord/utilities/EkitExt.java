/*
 * Tcl extension that, when loaded, registers the ekit command backed by a new EkitCmd.
 */
package com.eltalix.datachord.utilities;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class EkitExt extends Extension {
	public void init(Interp interp) {
		interp.createCommand("ekit",new EkitCmd());
	} 
}
