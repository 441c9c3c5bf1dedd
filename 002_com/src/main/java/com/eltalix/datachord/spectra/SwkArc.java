/*
 * An arc item whose shape is an Arc2D kept as a pie slice, reshaped from four stored coordinates.
 * Its option list is indexed once into parameterMap, which all arcs share.
 */
package com.eltalix.datachord.spectra;

import java.awt.geom.Arc2D;
import java.util.Map;
import java.util.TreeMap;

/**
 * "create arc x1 y1 x2 y2 ?-extent degrees?": a pie slice of the ellipse in the rectangle between
 * two corners, from 0 degrees (3 o'clock) counterclockwise over -extent (90 by default).
 */
public class SwkArc extends SwkShape {

    static CanvasParameter[] parameters = {
        new ExtentParameter(), new FillParameter(), new OutlineParameter(), new TagParameter(),
        new StateParameter(), new TransformerParameter()
    };
    static Map parameterMap = new TreeMap();

    static {
        // Runs once when the class loads, so every arc uses the same parameter objects and map.
        initializeParameters(parameters, parameterMap);
    }
    Arc2D arc2D;

    SwkArc(Arc2D arc2D, Spectrum canvas) {
        super(arc2D, canvas);
        this.arc2D = arc2D;
        // The pie type and the 90-degree extent are set in the constructor, so an arc created
        // without -extent keeps 90.
        arc2D.setArcType(Arc2D.PIE);
        arc2D.setAngleExtent(90.0);
    }

    CanvasParameter[] getParameters() {
        return parameters;
    }

    public Map getParameterMap() {
        return parameterMap;
    }

    public void applyCoordinates() {
        // The corners may come in any order: (10,10,0,0) gives a frame at 0,0 that is 10 by 10.
        arc2D.setFrameFromDiagonal(storeCoords[0], storeCoords[1], storeCoords[2], storeCoords[3]);
    }

    public String getType() {
        return "arc";
    }
}
