/*
 * An open polyline item. coords checks the count through countRule, copies the values into
 * storeCoords and rebuilds the GeneralPath through applyCoordinates. Subclasses override only the
 * count rule or the path building, so this coords method serves all of them.
 */
package com.eltalix.datachord.spectra;

import java.awt.geom.GeneralPath;
import java.util.Map;
import java.util.TreeMap;

import tcl.lang.Interp;
import tcl.lang.TclException;

/**
 * "create line x1 y1 x2 y2 ...": an open path through the points. -fill is the line's colour (it
 * sets the outline).
 */
public class SwkLine extends SwkShape {

    /**
     * The line's own option table, so option lookups on a line use the map below rather than the
     * one in SwkShape.
     */
    static CanvasParameter[] parameters = {
        new LineFillParameter(), new TagParameter(), new StateParameter(), new TransformerParameter()
    };
    static Map parameterMap = new TreeMap();

    static {
        initializeParameters(parameters, parameterMap);
    }

    SwkLine(GeneralPath gPath, Spectrum canvas) {
        super(gPath, canvas);
    }

    CanvasParameter[] getParameters() {
        return parameters;
    }

    public Map getParameterMap() {
        return parameterMap;
    }

    /** At least minCoords values, a multiple of step; the line and polygon take pairs. */
    int[] countRule() {
        // {4, 2} means at least two points and an even count: 6 values pass, while 5 or 2 values
        // fail.
        return new int[]{4, 2};
    }

    public void coords(Interp interp, Spectrum swkCanvas, double[] coords) throws TclException {
        // countRule is dispatched on the runtime class, so subclasses get their own rule through
        // this same method.
        checkCount(interp, coords, countRule()[0], countRule()[1]);
        // The clone means later changes to the caller's array do not move the item, and move and
        // scale edit only this copy.
        storeCoords = coords.clone();
        applyCoordinates();
    }

    public void applyCoordinates() {
        GeneralPath gPath = (GeneralPath) shape;
        // reset drops the old path, so each call replaces the points instead of appending to them.
        gPath.reset();
        for (int i = 0; i + 1 < storeCoords.length; i += 2) {
            // The first point starts the path; each later point adds a straight edge from the
            // point before it.
            if (i == 0) {
                gPath.moveTo((float) storeCoords[i], (float) storeCoords[i + 1]);
            } else {
                gPath.lineTo((float) storeCoords[i], (float) storeCoords[i + 1]);
            }
        }
    }

    public String getType() {
        return "line";
    }
}
