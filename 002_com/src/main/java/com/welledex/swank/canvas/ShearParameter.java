/*
 * Keeps two doubles, xShear then yShear, and reads them back as a two-element list.
 */
package com.welledex.swank.canvas;

import tcl.lang.TclDouble;
import tcl.lang.TclList;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/** The item option -shear. */
public class ShearParameter extends CanvasParameter {
    public ShearParameter() {
        name = "shear";
        defaultValue = "0.0 0.0";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        TclObject list = TclList.newInstance();
        TclList.append(interp, list, TclDouble.newInstance(swkShape.xShear));
        TclList.append(interp, list, TclDouble.newInstance(swkShape.yShear));
        return list;
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject arg) throws TclException {
        TclObject[] values = TclList.getElements(interp, arg);
        // Exactly two numbers are taken, for example "0.5 0"; any other count is an error and
        // changes nothing.
        if (values.length != 2) {
            throw new TclException(interp, "shear should be two numbers");
        }
        // TclDouble.get rejects an element that isn't a number with a Tcl error.
        swkShape.xShear = TclDouble.get(interp, values[0]);
        swkShape.yShear = TclDouble.get(interp, values[1]);
    }
}
