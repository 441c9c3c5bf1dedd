/*
 * Maps the -state option to an index into states, stored on the shape, and back to its name.
 */
package com.eltalix.datachord.spectra;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/** -state normal|disabled|hidden; a hidden item is neither drawn nor hit. */
class StateParameter extends CanvasParameter {

    /**
     * The array order fixes the stored numbers, so "hidden" is 2, the value SwkCanvWindow tests to
     * hide its component.
     */
    static final String[] states = {"normal", "disabled", "hidden"};

    StateParameter() {
        name = "state";
    }

    public String getDefault() {
        return states[0];
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        return TclString.newInstance(states[swkShape.state]);
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject value) throws TclException {
        // A name that matches none of states makes TclIndex.get throw a TclException, and the
        // shape's state stays unchanged.
        swkShape.state = TclIndex.get(interp, value, states, "state", 0);
    }
}
