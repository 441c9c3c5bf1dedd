/*
 * Registers the ssfx Tcl command, backed by a new SSViewerCmd, when the extension loads.
 */
package com.eltalix.datachord.ssviewer;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class SSViewerExt extends Extension {
    public void init(Interp interp) {
        interp.createCommand("ssfx", new SSViewerCmd());
    }
}
