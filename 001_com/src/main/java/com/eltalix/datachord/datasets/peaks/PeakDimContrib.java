/*
 * Joins one PeakDim to one Resonance, which it either creates or joins.
 */
package com.eltalix.datachord.datasets.peaks;

public class PeakDimContrib {

	private PeakDim peakDim = null;
	private Resonance resonance = null;
	
	public PeakDimContrib(PeakDim peakDim) {
		this.peakDim = peakDim;
		// The new Resonance receives this contrib, so the two refer to each other.
		this.resonance = new Resonance(this);
	}
	
	public PeakDimContrib(PeakDim peakDim, Resonance resonance) {
		this.peakDim = peakDim;
		// The resonance field stays null here unless addPeakDimContrib sets it through
		// setResonance.
		resonance.addPeakDimContrib(this);
	}
	
	public Resonance getResonance() {
		return resonance;
	}
	
	public PeakDim getPeakDim() {
		return peakDim;
	}
	
	public void setResonance(Resonance resonance) {
		this.resonance = resonance;
	}
	
	public void remove() {
		
	}
}
