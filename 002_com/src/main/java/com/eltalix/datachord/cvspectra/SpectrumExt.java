/*
 * Provides a Tcl extension whose init leaves the interpreter unchanged.
 */
package com.eltalix.datachord.cvspectra;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class SpectrumExt extends Extension {
    public void init(Interp interp) {}
}
