/*
 * Unchecked exception that carries only a message string.
 */
package com.eltalix.datachord.math;

public class VecException extends RuntimeException {
	public VecException(String msg) {
		super(msg);
	}
}
