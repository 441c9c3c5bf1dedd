/*
 * A rectangle item; the four-value coords check and the rebuilding of the frame all come from
 * SwkShape.
 */
package com.eltalix.datachord.spectra;

import java.awt.geom.Rectangle2D;

/** "create rect x1 y1 x2 y2": the base item's rectangle between two corners. */
public class SwkRectangle extends SwkShape {

    SwkRectangle(Rectangle2D rect2D, Spectrum canvas) {
        super(rect2D, canvas);
    }
}
