/*
 * Registers the "mol3dfx" Tcl command, backed by MolViewerCmd, when the extension initialises.
 */
package com.eltalix.datachord.mol3D;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class Mol3DExt extends Extension {

    @Override
    public void init(Interp interp) {
        interp.createCommand( "mol3dfx", new MolViewerCmd());
    }
}
