/*
 * Each subclass sets name and defaultValue in its constructor and reads or writes one field of an
 * SwkShape. getPar finds the parameter for an option word in a map keyed by the bare name.
 */
package com.welledex.swank.canvas;

import java.util.Map;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/** One configuration option ("-name") of canvas items. */
public abstract class CanvasParameter {
    String name = "";
    String defaultValue = "";

    public String getName() {
        return name;
    }

    public String getDefault() {
        return defaultValue;
    }

    /** True for "-name" or an unambiguous-looking prefix of it of two letters or more. */
    public boolean isParameterLabel(String label) {
        // "-fi" matches fill, while "-f" is too short to match anything.
        return label.length() > 2 && ("-" + name).startsWith(label);
    }

    public abstract TclObject getValue(Interp interp, SwkShape swkShape) throws TclException;

    public abstract void setValue(Interp interp, SwkShape swkShape, TclObject value) throws TclException;

    /** The parameter named by label ("-fill" or a prefix), or null. */
    public static CanvasParameter getPar(Map<String, CanvasParameter> map, String label) {
        // An exact name wins, given with or without the dash. Otherwise the first prefix match in
        // the map's iteration order is taken.
        CanvasParameter par = map.get(label.startsWith("-") ? label.substring(1) : label);
        if (par == null) {
            for (CanvasParameter p : map.values()) {
                if (p.isParameterLabel(label)) {
                    return p;
                }
            }
        }
        return par;
    }
}
