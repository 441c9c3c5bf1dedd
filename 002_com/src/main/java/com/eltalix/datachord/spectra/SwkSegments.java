/*
 * A segments item. It keeps the line's coords check and storage but reads the values in groups of
 * four, and each group becomes its own unjoined stroke.
 */
package com.eltalix.datachord.spectra;

import java.awt.geom.GeneralPath;

/** "create seg x1 y1 x2 y2 ...": separate line segments, four values each. */
public class SwkSegments extends SwkLine {

    SwkSegments(GeneralPath gPath, Spectrum canvas) {
        super(gPath, canvas);
    }

    int[] countRule() {
        // {4, 4} means at least one segment and only whole segments: 8 values pass, 6 fail.
        return new int[]{4, 4};
    }

    public void applyCoordinates() {
        GeneralPath gPath = (GeneralPath) shape;
        gPath.reset();
        // Each segment starts with moveTo, so no edge joins the end of one segment to the start of
        // the next.
        for (int i = 0; i + 3 < storeCoords.length; i += 4) {
            gPath.moveTo((float) storeCoords[i], (float) storeCoords[i + 1]);
            gPath.lineTo((float) storeCoords[i + 2], (float) storeCoords[i + 3]);
        }
    }

    public String getType() {
        return "segments";
    }
}
