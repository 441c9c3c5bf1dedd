/*
 * Holds the fonts for peaks, labels and coordinates, each null until set; newInstance builds a
 * separate holder that points at the same Font objects as its source.
 */
package com.eltalix.datachord.cvspectra;

import java.awt.Font;

public
class SpectrumFontParameters {
    //canvas-related parameters
    public Font peakFont = null;
    public Font labelFont = null;
    public Font coordFont = null;

    /**
     * Reads all three fields straight from fontPar, so a null argument throws
     * NullPointerException.
     */
    static public
    SpectrumFontParameters newInstance(SpectrumFontParameters fontPar) {
	final SpectrumFontParameters newFonts = 
	    new SpectrumFontParameters();
	newFonts.peakFont = fontPar.peakFont;
	newFonts.labelFont = fontPar.labelFont;
	newFonts.coordFont = fontPar.coordFont;
	return newFonts;
    }

}
