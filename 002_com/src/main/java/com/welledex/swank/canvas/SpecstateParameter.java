/*
 * Only items that implement SwkCrossHairs have a spec state. For any other shape the option always
 * reads 0, and a set is ignored without even checking that the value is an integer.
 */
package com.welledex.swank.canvas;

import tcl.lang.TclInteger;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/** The item option -specstate. */
public class SpecstateParameter extends CanvasParameter {
    public SpecstateParameter() {
        name = "specstate";
        defaultValue = "0";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        return TclInteger.newInstance(swkShape instanceof SwkCrossHairs ? ((SwkCrossHairs) swkShape).getSpecState() : 0);
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject arg) throws TclException {
        // 0 draws the item's gray frame on screen, other values its -outline
        if (swkShape instanceof SwkCrossHairs) {
            ((SwkCrossHairs) swkShape).setSpecstate(TclInteger.get(interp, arg));
        }
    }
}
