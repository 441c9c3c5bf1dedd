package com.eltalix.datachord.datasets.peaks;

import java.util.EventObject;

/**
 * This class encapsulates an event from a PeakList.
 * 
 */
public class PeakEvent extends EventObject {

	/**
	 * Listeners read a name only when the source is a PeakList.
	 */
	public PeakEvent(Object object) {
		super(object);
	}
	

}
