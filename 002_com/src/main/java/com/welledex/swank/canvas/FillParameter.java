/*
 * An empty string clears the fill to null and reads back as empty. Any other value is parsed as a
 * colour by SwankUtil and read back through SwankUtil.parseColor.
 */
package com.welledex.swank.canvas;

import com.welledex.swank.SwankUtil;

import tcl.lang.TclString;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/** The item option -fill. */
public class FillParameter extends CanvasParameter {
    public FillParameter() {
        name = "fill";
        defaultValue = "";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        return TclString.newInstance(swkShape.fill == null ? "" : SwankUtil.parseColor(swkShape.fill));
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject arg) throws TclException {
        // The empty string is tested first, so it never reaches getColor.
        swkShape.fill = arg.toString().equals("") ? null : SwankUtil.getColor(interp, arg);
    }
}
