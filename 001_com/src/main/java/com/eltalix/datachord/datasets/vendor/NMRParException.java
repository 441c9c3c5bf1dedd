/*
 * Checked exception thrown by BrukerPar's parsing; BrukerCmd rethrows its message as a
 * TclException.
 */
package com.eltalix.datachord.datasets.vendor;

@SuppressWarnings("serial")
public class NMRParException extends Exception {

	/**
	 * Checked exception whose message describes a failed read of an instrument parameter file.
	 */
	public NMRParException(String e) {
		super(e);
	}
}
