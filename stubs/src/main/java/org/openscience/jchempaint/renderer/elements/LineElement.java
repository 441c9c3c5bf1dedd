package org.openscience.jchempaint.renderer.elements;

import java.awt.Color;

/** Stand-in for JChemPaint's LineElement (not served): CDK 2.x's LineElement under the old name. */
public class LineElement extends org.openscience.cdk.renderer.elements.LineElement implements IRenderingElement {
    public LineElement(double x1, double y1, double x2, double y2, double width, Color color) {
        super(x1, y1, x2, y2, width, color);
    }
}
