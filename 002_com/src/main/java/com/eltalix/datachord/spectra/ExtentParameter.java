/*
 * Links the canvas option -extent to the angular extent of an arc item, with a default of 90
 * degrees. Reads and writes work only on SwkArc shapes whose shape is present.
 */
package com.eltalix.datachord.spectra;

import java.awt.geom.Arc2D;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class ExtentParameter extends CanvasParameter {
    
    private static String name = "extent";
    private static double defValue = 90.0;
    
    public String getName() {
        return name;
    }
    
    public String getDefault() {
        // The double is joined to a string, which gives "90.0".
        return defValue + "";
    }
    
    public boolean isParameterLabel(String label) {
        // The shortest accepted label is "-ext", because labels must be longer than three
        // characters.
        if (label.length() > 3 && "-extent".startsWith(label)) {
            return true;
        }
        return false;
    }
    
    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        // Reads fail with a Tcl error, both when there is no shape and when the shape is not an
        // arc.
        if (swkShape.shape == null) {
            throw new TclException(interp, "shape doesn't exist");
        } else if (swkShape instanceof SwkArc) {
            Arc2D arc2D = ((SwkArc) swkShape).arc2D;
            return TclDouble.newInstance(arc2D.getAngleExtent());
        } else {
            throw new TclException(interp, "shape not arc");
        }
    }
    
    public void setValue(Interp interp, SwkShape swkShape, TclObject value) throws TclException {
        // Writes to a missing shape or to a non-arc shape are ignored without an error, unlike in
        // getValue.
        if (swkShape.shape == null) {
            return;
        } else if (swkShape instanceof SwkArc) {
            Arc2D arc2D = ((SwkArc) swkShape).arc2D;
            // The extent is set on the Arc2D before applyCoordinates runs, so that call sees the
            // new angle.
            arc2D.setAngleExtent(TclDouble.get(interp, value));
            swkShape.applyCoordinates();
        }
    }
}
