/*
 * A closed polygon item. It reuses the line's point path and count rule, closes the path back to
 * the first point, and takes the base shape's options (fill and outline) instead of the line's.
 */
package com.eltalix.datachord.spectra;

import java.awt.geom.GeneralPath;
import java.util.Map;

/** "create poly x1 y1 x2 y2 ...": a closed path through the points, filled with -fill. */
public class SwkPolygon extends SwkLine {

    SwkPolygon(GeneralPath gPath, Spectrum canvas) {
        super(gPath, canvas);
    }

    CanvasParameter[] getParameters() {
        return SwkShape.parameters;
    }

    public Map getParameterMap() {
        return SwkShape.parameterMap;
    }

    public void applyCoordinates() {
        // closePath adds the edge from the last point back to the first, so the fill covers the
        // whole outline.
        super.applyCoordinates();
        ((GeneralPath) shape).closePath();
    }

    public String getType() {
        return "polygon";
    }
}
