/*
 * The option holds two colours in swkShape.gradColors, read back as a two-element list, or as an
 * empty list when the gradient is off. Every accepted set then calls genGradient on the shape.
 */
package com.welledex.swank.canvas;

import java.awt.Color;
import java.awt.geom.AffineTransform;

import com.welledex.swank.SwankUtil;

import tcl.lang.TclList;
import tcl.lang.TclString;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/** The item option -gradient. */
public class GradientParameter extends CanvasParameter {
    public GradientParameter() {
        name = "gradient";
        defaultValue = "";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        TclObject list = TclList.newInstance();
        if (swkShape.gradColors != null) {
            TclList.append(interp, list, TclString.newInstance(SwankUtil.parseColor(swkShape.gradColors[0])));
            TclList.append(interp, list, TclString.newInstance(SwankUtil.parseColor(swkShape.gradColors[1])));
        }
        return list;
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject arg) throws TclException {
        // two colours: the first at the top of the item, the second at its bottom; none turns it off
        TclObject[] colors = TclList.getElements(interp, arg);
        // An empty list turns the gradient off; one colour or three are rejected before anything
        // changes.
        if (colors.length == 0) {
            swkShape.gradColors = null;
        } else if (colors.length == 2) {
            // Both colours are parsed before the array is assigned, so if getColor throws, the old
            // pair stays.
            swkShape.gradColors = new Color[]{SwankUtil.getColor(interp, colors[0]), SwankUtil.getColor(interp, colors[1])};
        } else {
            throw new TclException(interp, "gradient should be two colors");
        }
        // Called with an identity transform, also after the gradient is cleared.
        swkShape.genGradient(new AffineTransform());
    }
}
