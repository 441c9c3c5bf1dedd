package com.eltalix.datachord.datasets.peaks;

import java.util.EventListener;

/**
 * Register a listener for events from a PeakList.
 * 
 */
public interface PeakListener extends EventListener {
	/**
	 * The event's source identifies which peak list changed.
	 */
	public void peakListChanged(PeakEvent peakEvent);
}
