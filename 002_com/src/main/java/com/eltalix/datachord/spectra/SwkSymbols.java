/*
 * A symbols item: every x,y pair gets its own closed square centred on the point, so the points
 * are marked without being joined. The coords check and storage come from the line.
 */
package com.eltalix.datachord.spectra;

import java.awt.geom.GeneralPath;

/** "create sym x1 y1 ...": a small square symbol (6 pixels wide) at each point. */
public class SwkSymbols extends SwkLine {

    /**
     * Half the square's side: a point at (10,10) gives a square from (7,7) to (13,13).
     */
    static final float HALF = 3.0f;

    SwkSymbols(GeneralPath gPath, Spectrum canvas) {
        super(gPath, canvas);
    }

    int[] countRule() {
        // {2, 2} means any whole number of points, at least one.
        return new int[]{2, 2};
    }

    public void applyCoordinates() {
        GeneralPath gPath = (GeneralPath) shape;
        gPath.reset();
        for (int i = 0; i + 1 < storeCoords.length; i += 2) {
            float x = (float) storeCoords[i];
            float y = (float) storeCoords[i + 1];
            gPath.moveTo(x - HALF, y - HALF);
            gPath.lineTo(x + HALF, y - HALF);
            gPath.lineTo(x + HALF, y + HALF);
            gPath.lineTo(x - HALF, y + HALF);
            // Closing each square separately lets a fill cover every square on its own.
            gPath.closePath();
        }
    }

    public String getType() {
        return "symbols";
    }
}
