/*
 * Unlike -fill, the default is black. An empty string clears the outline to null and reads back
 * empty; other values go through SwankUtil's colour parsing in both directions.
 */
package com.welledex.swank.canvas;

import com.welledex.swank.SwankUtil;

import tcl.lang.TclString;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/** The item option -outline. */
public class OutlineParameter extends CanvasParameter {
    public OutlineParameter() {
        name = "outline";
        defaultValue = "black";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        return TclString.newInstance(swkShape.outline == null ? "" : SwankUtil.parseColor(swkShape.outline));
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject arg) throws TclException {
        swkShape.outline = arg.toString().equals("") ? null : SwankUtil.getColor(interp, arg);
    }
}
