/*
 * Maps -tags between a Tcl list and the item's tags list, element for element, so getValue gives
 * back what setValue stored.
 */
package com.welledex.swank.canvas;

import tcl.lang.TclList;
import tcl.lang.TclString;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/** The item option -tags. */
public class TagsParameter extends CanvasParameter {
    public TagsParameter() {
        name = "tags";
        defaultValue = "";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        TclObject list = TclList.newInstance();
        for (String tag : swkShape.tags) {
            TclList.append(interp, list, TclString.newInstance(tag));
        }
        return list;
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject arg) throws TclException {
        // Cleared first so that setting replaces the tags; an empty list leaves none, and
        // duplicates are kept in order.
        swkShape.tags.clear();
        for (TclObject tag : TclList.getElements(interp, arg)) {
            swkShape.tags.add(tag.toString());
        }
    }
}
