/*
 * Registers the "export" Tcl command, backed by ExportCmd, when the extension initialises.
 */
package com.eltalix.datachord.plot;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class PlotExt extends Extension {


    public void init(Interp interp) {
        interp.createCommand("export", new ExportCmd());
    }
}
