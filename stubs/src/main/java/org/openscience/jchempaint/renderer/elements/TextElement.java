package org.openscience.jchempaint.renderer.elements;

import java.awt.Color;

/**
 * Stand-in for JChemPaint's TextElement (not served): CDK 2.x's TextElement plus a font scale
 * relative to the atom labels (1.0 is their size).
 */
public class TextElement extends org.openscience.cdk.renderer.elements.TextElement implements IRenderingElement {
    public final double scale;

    public TextElement(double x, double y, String text, Color color, double scale) {
        super(x, y, text, color);
        this.scale = scale;
    }
}
