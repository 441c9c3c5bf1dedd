/*
 * Holds the display settings for integrals: whether they are shown, their scale, norm and offset,
 * and their color. newInstance copies each of the five fields into a new holder, so the two can be
 * changed apart.
 */
package com.eltalix.datachord.cvspectra;

import java.awt.Color;

public
class SpectrumIntegralParameters {
    //Integral parameters
    public boolean showIntegrals = false;
    public double integralScale = 3000.0;
    public double integralNorm = 1.0;
    public double integralOffset = 0.7;
    public Color color = Color.RED;

    /**
     * The copy shares the same Color object as the source.
     */
    static public
    SpectrumIntegralParameters newInstance(SpectrumIntegralParameters integralPar) {
	final SpectrumIntegralParameters newIntegrals = 
	    new SpectrumIntegralParameters();
	newIntegrals.showIntegrals = integralPar.showIntegrals;
	newIntegrals.integralScale = integralPar.integralScale;
	newIntegrals.integralNorm = integralPar.integralNorm;
	newIntegrals.integralOffset = integralPar.integralOffset;
	newIntegrals.color = integralPar.color;
	return newIntegrals;
    }
}
