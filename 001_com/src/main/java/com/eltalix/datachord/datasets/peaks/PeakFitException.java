/*
 * Checked exception whose only state is the message string.
 */
package com.eltalix.datachord.datasets.peaks;

public class PeakFitException extends Exception {
	
	public PeakFitException(String s) {
		super(s);
	}

}
