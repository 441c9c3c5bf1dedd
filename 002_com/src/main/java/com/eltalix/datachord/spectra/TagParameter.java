/*
 * The -tags option: getValue copies the item's tags into a new Tcl list, and setValue rebuilds the
 * item's tag list from a Tcl list.
 */
package com.eltalix.datachord.spectra;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/** -tags: the list of tags of an item; setting it replaces the tags. */
class TagParameter extends CanvasParameter {

    TagParameter() {
        name = "tags";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        TclObject list = TclList.newInstance();
        for (String tag : swkShape.tags) {
            TclList.append(interp, list, TclString.newInstance(tag));
        }
        return list;
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject value) throws TclException {
        // The old tags are cleared first, so the new list replaces them instead of adding to them.
        swkShape.tags.clear();
        TclObject[] tags = TclList.getElements(interp, value);
        for (TclObject tag : tags) {
            // Duplicates are dropped and first-seen order is kept, so {a b a} stores a and b.
            if (!swkShape.tags.contains(tag.toString())) {
                swkShape.tags.add(tag.toString());
            }
        }
    }
}
