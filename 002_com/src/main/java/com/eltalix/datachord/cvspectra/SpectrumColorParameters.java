/*
 * Holds a window's colour settings as public fields, and newInstance copies them field by field so
 * a new window can start with the same colours and then change them on its own.
 */
package com.eltalix.datachord.cvspectra;

import java.awt.Color;

/** Colours of a spectrum window: background, selected and unselected items, regions. */
public class SpectrumColorParameters {
    public Color bgcolor = Color.WHITE;
    public Color colorOn = Color.RED;
    public Color colorOff = Color.BLACK;
    /**
     * An alpha of 100 out of 255 makes regions translucent over the spectrum.
     */
    public Color regionColor = new Color(255, 255, 0, 100);
    public boolean contourGrad = false;

    /**
     * Color is immutable, so sharing the references still leaves the two instances independent.
     */
    public static SpectrumColorParameters newInstance(SpectrumColorParameters colorPar) {
        SpectrumColorParameters n = new SpectrumColorParameters();
        n.bgcolor = colorPar.bgcolor;
        n.colorOn = colorPar.colorOn;
        n.colorOff = colorPar.colorOff;
        n.regionColor = colorPar.regionColor;
        n.contourGrad = colorPar.contourGrad;
        return n;
    }
}
