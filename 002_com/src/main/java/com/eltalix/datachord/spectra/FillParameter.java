/*
 * Links the canvas option -fill to the fill color of a shape: getValue converts the color to its
 * string form, and setValue parses a Tcl color into it. Both go through SwankUtil.
 */
package com.eltalix.datachord.spectra;

import com.welledex.swank.SwankUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

class FillParameter extends CanvasParameter {
    
    private static String name = "fill";
    
    public String getName() {
        return name;
    }
    
    public String getDefault() {
        return "";
    }
    
    public boolean isParameterLabel(String label) {
        // "-fill" is five characters and a label must be longer than three, so only "-fil" and
        // "-fill" match.
        if (label.length() > 3 && "-fill".startsWith(label)) {
            return true;
        }
        return false;
    }
    
    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        // No check is made for a missing shape, because this touches only the fill field.
        return TclString.newInstance(SwankUtil.parseColor(swkShape.fill));
    }
    
    public void setValue(Interp interp, SwkShape swkShape, TclObject value) throws TclException {
        swkShape.fill = SwankUtil.getColor(interp, value);
    }
}
