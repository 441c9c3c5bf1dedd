/*
 * Tcl extension whose init registers nothing, so loading it leaves the interpreter unchanged.
 */
package com.eltalix.datachord.transfer;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class TransferExt extends Extension {
	public void init(Interp interp) {
	}
}
