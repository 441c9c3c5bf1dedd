/*
 * Base for canvas parameters whose value is plain text: setValue stores the text in newValue, and
 * getValue(Interp, SwkShape) wraps what getValue(SwkShape) returns, which in this class is always
 * the empty string.
 */
package com.eltalix.datachord.spectra;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public abstract class StringParameter extends CanvasParameter {

    /**
     * Shared by every instance; it is both the initial newValue and what getDefault reports.
     */
    private static String defValue = "";
    String newValue = defValue;

    public String getName() {
        return name;
    }

    public String getDefault() {
        return defValue;
    }

    /**
     * Accepts an abbreviated option only when it is longer than three characters and is a prefix
     * of "-" plus the name: for name "text", "-tex" matches but "-te" does not.
     */
    public boolean isParameterLabel(String parameter) {
        boolean result = false;
        if ((parameter.length() > 3) && ("-" + name).startsWith(parameter)) {
              result = true;
        } else {
            result = false;
        }
        return result;
    }

    String getValue(SwkShape shape) {
        return "";
    }

    public String getNewValue() {
        return newValue;
    }

    public TclObject getValue(Interp interp, SwkShape shape) throws TclException {

        if (shape == null) {
            throw new TclException(interp, "shape doesn't exist");
        } else {
            return TclString.newInstance(getValue(shape));
        }

    }

    /**
     * Keeps only the value's text form; each call replaces the previous text.
     */
    public void setValue(Interp interp, Spectrum swkCanvas, TclObject value) throws TclException {
        newValue = value.toString();

    }

}
