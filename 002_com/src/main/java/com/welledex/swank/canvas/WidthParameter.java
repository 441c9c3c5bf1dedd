/*
 * Handles -width: the Tcl double is narrowed to float, stored, and used at once for a new
 * BasicStroke that replaces any earlier stroke.
 */
package com.welledex.swank.canvas;

import java.awt.BasicStroke;

import tcl.lang.TclDouble;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/** The item option -width. */
public class WidthParameter extends CanvasParameter {
    public WidthParameter() {
        name = "width";
        defaultValue = "1.0";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        // Returns the float widened to a double, so 0.1 reads back as 0.10000000149011612.
        return TclDouble.newInstance(swkShape.width);
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject arg) throws TclException {
        swkShape.width = (float) TclDouble.get(interp, arg);
        swkShape.stroke = new BasicStroke(swkShape.width);
    }
}
