/*
 * Defines how a canvas item's "-name value" options are found and read. Subclasses fix name and
 * implement getValue and setValue against a SwkShape. getPar resolves a label written by the user
 * to one of these objects through a map keyed by the bare name.
 */
package com.eltalix.datachord.spectra;

import java.util.Iterator;
import java.util.Map;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * One "-name value" option of the items drawn on a spectrum. Each item class keeps a table of
 * shared parameter objects; the value itself lives in the item.
 */
public abstract class CanvasParameter {

    String name = "";

    public String getName() {
        return name;
    }

    public String getDefault() {
        return "";
    }

    /** "-name" or a prefix of it longer than three characters. */
    public boolean isParameterLabel(String label) {
        // The length test demands "-" plus at least three letters. For example, "-bit" selects
        // "-bitmap", but "-bi" does not.
        return label.length() > 3 && ("-" + getName()).startsWith(label);
    }

    public abstract TclObject getValue(Interp interp, SwkShape swkShape) throws TclException;

    public abstract void setValue(Interp interp, SwkShape swkShape, TclObject value) throws TclException;

    /** The parameter of map that label names, or null when none does. */
    public static CanvasParameter getPar(Map map, String label) {
        // The exact name is tried first, with a leading "-" stripped because the map's keys have
        // none.
        CanvasParameter par = (CanvasParameter) map.get(label.startsWith("-") ? label.substring(1) : label);
        // Only on a miss are the values scanned for a prefix match. The first one found wins, so
        // with several candidates the map's iteration order decides.
        for (Iterator iter = map.values().iterator(); (par == null) && iter.hasNext();) {
            CanvasParameter p = (CanvasParameter) iter.next();
            if (p.isParameterLabel(label)) {
                par = p;
            }
        }
        return par;
    }
}
