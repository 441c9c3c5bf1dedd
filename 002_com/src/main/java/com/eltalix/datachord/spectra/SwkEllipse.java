/*
 * An oval item whose ellipse is refitted from the two stored corners whenever the coordinates
 * change.
 */
package com.eltalix.datachord.spectra;

import java.awt.geom.Ellipse2D;

/** "create oval x1 y1 x2 y2": the ellipse inscribed in the rectangle between two corners. */
public class SwkEllipse extends SwkShape {

    SwkEllipse(Ellipse2D ellipse2D, Spectrum canvas) {
        super(ellipse2D, canvas);
    }

    /**
     * setFrameFromDiagonal takes the corners in either order, so (10,20,0,0) gives the same frame
     * as (0,0,10,20).
     */
    public void applyCoordinates() {
        ((Ellipse2D) shape).setFrameFromDiagonal(storeCoords[0], storeCoords[1], storeCoords[2], storeCoords[3]);
    }

    public String getType() {
        return "oval";
    }
}
