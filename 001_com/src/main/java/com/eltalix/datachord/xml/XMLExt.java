/*
 * Registers the xml Tcl command, backed by XMLCmd, on extension load.
 */
package com.eltalix.datachord.xml;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class XMLExt extends Extension {

	@Override
	public void init(Interp interp) {
		
		interp.createCommand("xml", new XMLCmd());
		
	}

}
