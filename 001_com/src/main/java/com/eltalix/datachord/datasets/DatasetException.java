/*
 * Checked exception whose only state is the message string.
 */
package com.eltalix.datachord.datasets;

@SuppressWarnings("serial")
public class DatasetException extends Exception {

	public DatasetException(String e) {
		super(e);
	}
}
