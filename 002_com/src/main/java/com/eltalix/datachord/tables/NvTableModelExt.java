package com.eltalix.datachord.tables;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class NvTableModelExt extends Extension {
	public void init(Interp interp) {
		// Registers the command as "tablemodel"; each interpreter gets its own NvTableModelCmd.
		interp.createCommand("tablemodel", new NvTableModelCmd());
	}
}
