/*
 * Shared contract reporting validity, an integer status and the associated PeakList.
 */
package com.eltalix.datachord.datasets.peaks;

public interface PeakOrMulti {

	boolean isValid();
	int getStatus();
	public PeakList getPeakList();
	
}
