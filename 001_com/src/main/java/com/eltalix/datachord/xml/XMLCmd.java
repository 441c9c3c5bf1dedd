/*
 * Implements a Tcl command that takes one file name. It passes the whole argv to XML.parse and
 * turns an IOException into a TclException whose message starts with the command name.
 */
package com.eltalix.datachord.xml;

import java.io.IOException;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

/**
 * xml fileName: SAX-parses the file, calling the Tcl procs xmlStartElement, xmlEndElement and
 * xmlCharacters as the handler XML meets elements and text.
 */
public class XMLCmd implements Command {

	public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
		if (argv.length != 2) {
			throw new TclNumArgsException(interp, 1, argv, "fileName");
		}
		try {
			XML.parse(interp, argv);
		} catch (IOException ioE) {
			throw new TclException(interp, argv[0] + " " + ioE.getMessage());
		}
	}
}
