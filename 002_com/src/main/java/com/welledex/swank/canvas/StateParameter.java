/*
 * The state is stored as its index in STATES: 0 normal, 1 disabled, 2 hidden. SwkImageCanvas skips
 * painting hidden items and hit-tests only normal ones.
 */
package com.welledex.swank.canvas;

import tcl.lang.TclIndex;
import tcl.lang.TclString;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/** The item option -state. */
public class StateParameter extends CanvasParameter {
    static final String[] STATES = {"normal", "disabled", "hidden"};

    public StateParameter() {
        name = "state";
        defaultValue = "normal";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        return TclString.newInstance(STATES[swkShape.state]);
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject arg) throws TclException {
        // A word outside STATES is a Tcl error.
        swkShape.state = TclIndex.get(interp, arg, STATES, "state", 0);
    }
}
