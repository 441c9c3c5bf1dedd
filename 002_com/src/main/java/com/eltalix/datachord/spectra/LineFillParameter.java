/*
 * Serves the -fill option for line items by reading and writing the outline field. Both methods
 * first check whether the shape object is present: getValue raises a Tcl error when it is missing,
 * while setValue returns without changing anything.
 */
package com.eltalix.datachord.spectra;

import com.welledex.swank.SwankUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

// For lines, the -fill option is stored as the shape's outline color.
class LineFillParameter extends CanvasParameter {
    
    private static String name = "fill";
    
    public String getName() {
        return name;
    }
    
    public String getDefault() {
        return "";
    }
    
    public boolean isParameterLabel(String label) {
        // Only "-fil" and "-fill" pass, because the label must be longer than three characters and
        // also a prefix of "-fill".
        if (label.length() > 3 && "-fill".startsWith(label)) {
            return true;
        }
        return false;
    }
    
    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        if (swkShape.shape == null) {
            throw new TclException(interp, "shape doesn't exist");
        }
        return TclString.newInstance(SwankUtil.parseColor(swkShape.outline));
    }
    
    public void setValue(Interp interp, SwkShape swkShape, TclObject value) throws TclException {
        // When there is no shape, the value is dropped without parsing it, so a bad color string
        // causes no error in that case.
        if (swkShape.shape == null) {
            return;
        }
        swkShape.outline = SwankUtil.getColor(interp, value);
    }
}
