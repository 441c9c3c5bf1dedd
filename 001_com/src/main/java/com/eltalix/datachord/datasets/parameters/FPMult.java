/*
 * Holds a multiplier defaulting to 1 and an exists flag defaulting to false; neither constructor
 * changes them.
 */
package com.eltalix.datachord.datasets.parameters;

public class FPMult implements Existence {

	protected boolean exists = false;
	protected double fpmult = 1;


	/**
	 * @return the exists
	 */
	public boolean exists() {
		return exists;
	}
	
	public double fpmult() {
		return fpmult;
	}
	
	public FPMult() {
		
	}
	
	public FPMult(int numdims) {
	
	}
}
