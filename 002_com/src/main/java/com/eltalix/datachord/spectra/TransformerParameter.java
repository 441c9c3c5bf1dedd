/*
 * The -transformer option stores only a name on the item; SwkShape.getTransform resolves it on the
 * canvas each time the item is drawn or tested.
 */
package com.eltalix.datachord.spectra;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/** -transformer name: the spectrum's named Transformer the item is drawn through ("" for none). */
class TransformerParameter extends CanvasParameter {

    TransformerParameter() {
        name = "transformer";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        return TclString.newInstance(swkShape.transformerName);
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject value) throws TclException {
        swkShape.transformerName = value.toString();
        // A name the canvas does not have yet is registered with a null transformer. An empty
        // name, or an item with no canvas, is stored without this step.
        if (!swkShape.transformerName.equals("") && (swkShape.canvas != null)
                && (swkShape.canvas.getTransformer(swkShape.transformerName) == null)) {
            swkShape.canvas.setTransformer(swkShape.transformerName, null);
        }
    }
}
