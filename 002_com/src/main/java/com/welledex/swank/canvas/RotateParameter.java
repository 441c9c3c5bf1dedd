/*
 * Stores the value as a double in swkShape.rotate and returns it as a Tcl double; a value that
 * isn't a number makes TclDouble.get fail, and rotate keeps its old value.
 */
package com.welledex.swank.canvas;

import tcl.lang.TclDouble;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/** The item option -rotate. */
public class RotateParameter extends CanvasParameter {
    public RotateParameter() {
        name = "rotate";
        defaultValue = "0.0";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        return TclDouble.newInstance(swkShape.rotate);
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject arg) throws TclException {
        swkShape.rotate = TclDouble.get(interp, arg);
    }
}
