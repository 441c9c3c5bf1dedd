/*
 * Handles -transformer: setValue accepts "" or a name the item's canvas knows, and only the name
 * is stored, to be looked up again at each paint.
 */
package com.welledex.swank.canvas;

import tcl.lang.TclString;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/** The item option -transformer. */
public class TransformerParameter extends CanvasParameter {
    public TransformerParameter() {
        name = "transformer";
        defaultValue = "";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        return TclString.newInstance(swkShape.transformerName);
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject arg) throws TclException {
        // the name of one of the canvas's transformers; "" maps coordinates as pixels
        String tName = arg.toString();
        // Needs the canvas set first, as configShape does; with no canvas every non-empty name
        // fails. If the transformer is later gone, getTransform finds null and the item draws
        // untransformed.
        if (!tName.equals("") && (swkShape.getCanvas() == null || swkShape.getCanvas().getTransformer(tName) == null)) {
            throw new TclException(interp, "transformer \"" + tName + "\" doesn't exist");
        }
        swkShape.transformerName = tName;
    }
}
