/*
 * Links the canvas option -outline to the outline color of a shape, converting between Tcl strings
 * and colors through SwankUtil. Neither method checks whether the shape is present, so it can be
 * used on any SwkShape.
 */
package com.eltalix.datachord.spectra;

import com.welledex.swank.SwankUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

class OutlineParameter extends CanvasParameter {
    
    private static String name = "outline";
    
    public String getName() {
        return name;
    }
    
    public String getDefault() {
        return "";
    }
    
    public boolean isParameterLabel(String label) {
        // Accepted labels run from "-out" up to the full "-outline". Shorter prefixes such as
        // "-ou" are rejected.
        if (label.length() > 3 && "-outline".startsWith(label)) {
            return true;
        }
        return false;
    }
    
    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        return TclString.newInstance(SwankUtil.parseColor(swkShape.outline));
    }
    
    public void setValue(Interp interp, SwkShape swkShape, TclObject value) throws TclException {
        // A color string that cannot be parsed is reported by SwankUtil.getColor, which can throw
        // TclException before the field is assigned.
        swkShape.outline = SwankUtil.getColor(interp, value);
    }
}
