/*
 * Loading this extension registers the star and star3 commands in the interpreter, each with one
 * new command object.
 */
package com.eltalix.datachord.star;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class STARExt extends Extension {

    @Override
    public void init(Interp interp) {
        interp.createCommand("star", new STARCmd());
        interp.createCommand("star3", new STAR3Cmd());
    }
    
}
