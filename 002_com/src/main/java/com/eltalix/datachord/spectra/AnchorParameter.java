/*
 * Links the canvas option -anchor to the anchor of a canvas text item: getValue turns the stored
 * anchor into its string form, and setValue parses a Tcl value into an anchor and stores it. Reads
 * and writes both go through SwankUtil.
 */
package com.eltalix.datachord.spectra;

import com.welledex.swank.SwankUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

class AnchorParameter extends CanvasParameter {
    
    private static String name = "anchor";
    private static String defValue = "";
    
    public String getName() {
        return name;
    }
    
    public String getDefault() {
        return defValue;
    }
    
    public boolean isParameterLabel(String label) {
        // A label matches when it is a prefix of "-anchor" and longer than three characters, so
        // "-anc" and "-anchor" match, while "-an" and "-anchors" do not.
        if (label.length() > 3 && "-anchor".startsWith(label)) {
            return true;
        }
        return false;
    }
    
    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        // The shape must be a SwkCanvText, because the cast is not checked first.
        return TclString.newInstance(SwankUtil.parseAnchor(((SwkCanvText) swkShape).getAnchor()));
    }
    
    public void setValue(Interp interp, SwkShape swkShape, TclObject value) throws TclException {
        ((SwkCanvText) swkShape).setAnchor(SwankUtil.getAnchor(interp, value));
    }
}
